/*
 * Gives integer resource identifiers as constants, grouped into nested holder classes by kind:
 * attributes, colours, drawables, view ids, integers, strings, and one styleable attribute set.
 * Each is a literal, not a runtime lookup, so a value stays meaningful only while it equals the
 * identifier the build assigned to that resource. Because these are static final primitives, the
 * compiler copies their values into the code that uses them. After any value changes, that code
 * must be recompiled.
 */
package tr.bm.android.resources;

/**
 * Resource identifiers used by the application and its bundled libraries.
 */
public final class AppResourceIds {

	/**
	 * Three custom attribute ids; the same three values, in ascending order, make up
	 * Styleable.LoadingImageView.
	 */
	public static final class AttrRes {
		public static final int circleCrop = 2130772112;
		public static final int imageAspectRatio = 2130772111;
		public static final int imageAspectRatioAdjust = 2130772110;
	}

	/**
	 * Colour ids for sign-in button text in dark and light variants, in default, disabled, focused
	 * and pressed states. The group also holds a button background, an action bar splitter, and
	 * two text_dark and text_light entries whose values sit apart from the others.
	 */
	public static final class ColorRes {
		public static final int common_action_bar_splitter = 2131558456;
		public static final int common_signin_btn_dark_text_default = 2131558457;
		public static final int common_signin_btn_dark_text_disabled = 2131558458;
		public static final int common_signin_btn_dark_text_focused = 2131558459;
		public static final int common_signin_btn_dark_text_pressed = 2131558460;
		public static final int common_signin_btn_default_background = 2131558461;
		public static final int common_signin_btn_light_text_default = 2131558462;
		public static final int common_signin_btn_light_text_disabled = 2131558463;
		public static final int common_signin_btn_light_text_focused = 2131558464;
		public static final int common_signin_btn_light_text_pressed = 2131558465;
		public static final int common_signin_btn_text_dark = 2131558544;
		public static final int common_signin_btn_text_light = 2131558545;
	}

	/**
	 * Drawable ids for sign-in icon and text button images by state and by dark or light theme,
	 * plus plus-one images in four sizes and two standalone icons.
	 */
	public static final class DrawableRes {
		public static final int common_full_open_on_phone = 2130837573;
		public static final int common_ic_googleplayservices = 2130837574;
		public static final int common_signin_btn_icon_dark = 2130837575;
		public static final int common_signin_btn_icon_disabled_dark = 2130837576;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837577;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837578;
		public static final int common_signin_btn_icon_disabled_light = 2130837579;
		public static final int common_signin_btn_icon_focus_dark = 2130837580;
		public static final int common_signin_btn_icon_focus_light = 2130837581;
		public static final int common_signin_btn_icon_light = 2130837582;
		public static final int common_signin_btn_icon_normal_dark = 2130837583;
		public static final int common_signin_btn_icon_normal_light = 2130837584;
		public static final int common_signin_btn_icon_pressed_dark = 2130837585;
		public static final int common_signin_btn_icon_pressed_light = 2130837586;
		public static final int common_signin_btn_text_dark = 2130837587;
		public static final int common_signin_btn_text_disabled_dark = 2130837588;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837589;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837590;
		public static final int common_signin_btn_text_disabled_light = 2130837591;
		public static final int common_signin_btn_text_focus_dark = 2130837592;
		public static final int common_signin_btn_text_focus_light = 2130837593;
		public static final int common_signin_btn_text_light = 2130837594;
		public static final int common_signin_btn_text_normal_dark = 2130837595;
		public static final int common_signin_btn_text_normal_light = 2130837596;
		public static final int common_signin_btn_text_pressed_dark = 2130837597;
		public static final int common_signin_btn_text_pressed_light = 2130837598;
		public static final int ic_plusone_medium_off_client = 2130837646;
		public static final int ic_plusone_small_off_client = 2130837647;
		public static final int ic_plusone_standard_off_client = 2130837648;
		public static final int ic_plusone_tall_off_client = 2130837649;
	}

	/**
	 * View ids referenced by name, such as R.id values used with findViewById.
	 */
	public static final class IdRes {
		public static final int adjust_height = 2131623980;
		public static final int adjust_width = 2131623981;
		public static final int none = 2131623955;
	}

	/**
	 * A single integer resource.
	 */
	public static final class IntegerRes {
		public static final int google_play_services_version = 2131427334;
	}

	/**
	 * String ids: the app name, then button labels, titles and texts for install, enable, update,
	 * error, sign-in and wear messages.
	 */
	public static final class StringRes {
		public static final int app_name = 2131165542;
		public static final int common_android_wear_notification_needs_update_text = 2131165197;
		public static final int common_android_wear_update_text = 2131165198;
		public static final int common_android_wear_update_title = 2131165199;
		public static final int common_google_play_services_enable_button = 2131165200;
		public static final int common_google_play_services_enable_text = 2131165201;
		public static final int common_google_play_services_enable_title = 2131165202;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131165203;
		public static final int common_google_play_services_install_button = 2131165204;
		public static final int common_google_play_services_install_text_phone = 2131165205;
		public static final int common_google_play_services_install_text_tablet = 2131165206;
		public static final int common_google_play_services_install_title = 2131165207;
		public static final int common_google_play_services_invalid_account_text = 2131165208;
		public static final int common_google_play_services_invalid_account_title = 2131165209;
		public static final int common_google_play_services_needs_enabling_title = 2131165210;
		public static final int common_google_play_services_network_error_text = 2131165211;
		public static final int common_google_play_services_network_error_title = 2131165212;
		public static final int common_google_play_services_notification_needs_installation_title = 2131165213;
		public static final int common_google_play_services_notification_needs_update_title = 2131165214;
		public static final int common_google_play_services_notification_ticker = 2131165215;
		public static final int common_google_play_services_sign_in_failed_text = 2131165216;
		public static final int common_google_play_services_sign_in_failed_title = 2131165217;
		public static final int common_google_play_services_unknown_issue = 2131165218;
		public static final int common_google_play_services_unsupported_text = 2131165219;
		public static final int common_google_play_services_unsupported_title = 2131165220;
		public static final int common_google_play_services_update_button = 2131165221;
		public static final int common_google_play_services_update_text = 2131165222;
		public static final int common_google_play_services_update_title = 2131165223;
		public static final int common_open_on_phone = 2131165224;
		public static final int common_signin_button_text = 2131165225;
		public static final int common_signin_button_text_long = 2131165226;
		public static final int commono_google_play_services_api_unavailable_text = 2131165227;
	}

	public static final class Styleable {
		/**
		 * The entries equal AttrRes.imageAspectRatioAdjust, imageAspectRatio and circleCrop, in
		 * that order; the index constants below rely on this order.
		 */
		public static final int[] LoadingImageView = new int[]{2130772110,
				2130772111, 2130772112};
		/**
		 * Index 2 picks the third entry, 2130772112, which equals AttrRes.circleCrop. It indexes
		 * into this array and into a TypedArray obtained with it.
		 */
		public static final int LoadingImageView_circleCrop = 2;
		/**
		 * Index 1 picks 2130772111, equal to AttrRes.imageAspectRatio.
		 */
		public static final int LoadingImageView_imageAspectRatio = 1;
		/**
		 * Index 0 picks 2130772110, equal to AttrRes.imageAspectRatioAdjust.
		 */
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}
}
