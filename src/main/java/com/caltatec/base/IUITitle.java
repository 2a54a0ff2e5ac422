/*
 * Declares no members; it serves only as a marker type.
 */
package com.caltatec.base;

public interface IUITitle {
}
