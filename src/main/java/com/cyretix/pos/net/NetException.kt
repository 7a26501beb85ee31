/*
 * Exception subclass for the net package that carries only a message.
 */
package com.cyretix.pos.net

class NetException(message: String) : Exception(message)
