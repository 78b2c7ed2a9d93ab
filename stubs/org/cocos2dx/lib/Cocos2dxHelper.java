// Stand-in for the Cocos2d-x engine's helper: the plain base class of Native.
package org.cocos2dx.lib;

/**
 * Empty here; Cocos2d-x's Cocos2dxHelper has many static methods.
 */
public class Cocos2dxHelper {
}
