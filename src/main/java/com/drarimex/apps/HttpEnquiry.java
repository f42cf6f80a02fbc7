/*
 * Declares HttpEnquiry as a public class with no members or behaviour.
 */
package com.drarimex.apps;

public class HttpEnquiry {}
