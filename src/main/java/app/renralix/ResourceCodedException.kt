/*
 * Expo coded exception carrying an error code and message, without cause.
 */
package app.renralix

import expo.modules.kotlin.exception.CodedException

class ResourceCodedException(code: String, message: String) : CodedException(code, message, null)
