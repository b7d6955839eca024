/*
 * Resource states; the three error values separate an unreachable server, a refused request and
 * other server errors.
 */
package cz.jalmevel.et_kutils.network.vo

/**
 * State of a [Resource].
 */
enum class Status {
    LOADING,
    SUCCESS,
    /** The server answered with an error. */
    ERROR,
    /** The server refused the request (HTTP 401 or 403). */
    ERROR_AUTHORIZATION,
    /** The server could not be reached. */
    ERROR_CONNECTION
}
