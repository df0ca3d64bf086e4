package org.cylerix.dk.redfeed.data;

/**
 * <b>Class : FilterData</b><br/>
 * The Class FilterData.
 *
 */
public class FilterData {

	/**
	 * The Enum FILTER_TYPE.
	 */
	public enum FILTER_TYPE {
		
		/** Filter on the title. */
		TITLE(0), 
 /** Filter on the flair. */
		FLAIR(1), 
 /** Filter on the subreddit. */
		SUBREDDIT(2), 
 /** Filter on a vote count bigger than a given amount. */
		VOTE_BIGGER_THAN(3), 
 /** Filter on a vote count smaller than a given amount. */
		VOTE_SMALLER_THAN(4);

		/** The value. */
		int value;

		/**
		 * Instantiates a new filter type.
		 *
		 * @param value the value
		 */
		private FILTER_TYPE(int value) {
			// Each filter type carries a fixed int code, 0 to 4 in declaration order.
			this.value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public int getValue() {
			return this.value;
		}
	}
	/**
	 * The Filter.
	 */
	public String filter;
	/**
	 * The Subreddit.
	 */
	public String subreddit;
	/**
	 * The FilterType.
	 */
	public IdNameData filterType;

	/**
	 * Instantiates a new FilterData.
	 *
	 * @param filter the filter
	 * @param subreddit the subreddit
	 * @param filterType the filterType
	 */
	public FilterData(String filter, String subreddit, IdNameData filterType) {
		// filterType holds an IdNameData, not a FILTER_TYPE. All three arguments are stored
		// exactly as given, nulls included.
		this.filter = filter;
		this.subreddit = subreddit;
		this.filterType = filterType;
	}
}
