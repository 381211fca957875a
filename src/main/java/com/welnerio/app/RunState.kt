/*
 * The three states of a service run: started, starting and stopped.
 */
package com.welnerio.app

enum class RunState { START, PENDING, STOP }
