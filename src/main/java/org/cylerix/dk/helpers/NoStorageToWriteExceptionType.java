/*
 * Separates two storage failures: storage present but read-only, or no storage at all.
 */
package org.cylerix.dk.helpers;

public enum NoStorageToWriteExceptionType {
	ReadOnlyStorage,
	NoStorage
}
