package com.galdalix.deskpdf.util;

/**
 * Missing owner password exception, signalling that the owner password of a
 * password-protected PDF file was not specified.
 */
@SuppressWarnings("serial")
public class MissingOwnerPasswordException extends RuntimeException {
}
