// Stand-in for JCEF's CefFrame: a page frame (the mod only passes it along).
package org.cef.browser;

public interface CefFrame {
}
