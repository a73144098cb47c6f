package de.evbenia.persistence.process.http;

/**
 * Thrown in case the user has canceled authentication.
 */
public class UserCanceledException extends RuntimeException {
  //Empty serves just as marker
}
