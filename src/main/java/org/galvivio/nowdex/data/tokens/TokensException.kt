/*
 * Wraps a TokensError in a throwable exception whose message is the error's name.
 */
package org.galvivio.nowdex.data.tokens

class TokensException(val error: TokensError) : Exception(error.name)
