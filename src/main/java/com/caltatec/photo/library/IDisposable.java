/*
 * Declares one no-argument method, dispose(), for implementers to provide.
 */
package com.caltatec.photo.library;

public interface IDisposable
{
    void dispose();
}
