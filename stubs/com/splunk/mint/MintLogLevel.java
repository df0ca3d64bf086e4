// Stand-in for Splunk Mint's log levels.
package com.splunk.mint;

public enum MintLogLevel { Debug, Error, Info, Verbose, Warning }
