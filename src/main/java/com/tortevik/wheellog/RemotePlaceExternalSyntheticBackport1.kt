/*
 * Declares an empty class with no members or behavior.
 */
package com.tortevik.wheellog

class RemotePlaceExternalSyntheticBackport1
