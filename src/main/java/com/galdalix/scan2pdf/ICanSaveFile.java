/*
 * Declares an interface with no methods, so implementing it adds only a type.
 */
package com.galdalix.scan2pdf;

public interface ICanSaveFile {
}
