/*
 * Error with a code; safeMessage also becomes the exception message.
 */
package app.renralix

class ResourceException(val code: String, val safeMessage: String) : Exception(safeMessage)
