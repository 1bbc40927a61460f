/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.quavavex.imagena.adapters;

public class PhotosActivityAdapter {
}
