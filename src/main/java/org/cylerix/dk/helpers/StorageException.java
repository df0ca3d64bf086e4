/*
 * Checked exception that holds the NoStorageToWriteExceptionType given to its constructor, in a
 * package-private field.
 */
package org.cylerix.dk.helpers;

public class StorageException extends Exception {
    NoStorageToWriteExceptionType type;
    public StorageException(NoStorageToWriteExceptionType type)
    {
        this.type = type;
    }
}
