/*
 * Four search criteria as plain constants, with no fields or behaviour.
 */
package app.backup;

public enum SearchType
{
    BY_SERVICE,
    BY_USER,
    BY_GROUP,
    BY_TEXT
}
