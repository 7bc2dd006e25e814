/*
 * Declares an empty class with no fields or methods.
 */
package com.nornenix.photograph.gxyxy.tools;

public class UploadImage{
}
