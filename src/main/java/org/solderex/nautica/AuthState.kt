/*
 * Names the two authentication states a session can be in: logged in or logged out.
 */
package org.solderex.nautica

enum class AuthState {
    LOGGED_IN,
    LOGGED_OUT
}
