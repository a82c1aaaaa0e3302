// Stand-in for Facebook SDK 3's Response: the reply to a Graph request (nothing in it is used).
package com.facebook;

/**
 * Empty, unlike the SDK's Response, which carries the reply's data and error.
 */
public class Response {
}
