// Stand-in for JCEF's StringRef: a string the callee may set.
package org.cef.misc;

public class StringRef {
}
