/*
 * Three-stage progress marker for a number lookup.
 */
package com.talviro.BroadcastReceiver;

enum NumberLookupState {
	NONE,
	INPROGRESS,
	DONE;
}
