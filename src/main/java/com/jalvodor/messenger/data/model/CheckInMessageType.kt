/*
 * Lists the check-in events; Gson stores each one under its lowercase constant name.
 */
package com.jalvodor.messenger.data.model

enum class CheckInMessageType { started, update, arrived, extended, cancelled, warning, emergency }
