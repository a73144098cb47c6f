/*
 * IOException that carries an HTTP status code; its message is built on demand from a localized
 * template with the code and a reason text. The public reason field, when set, replaces the
 * built-in text for the code.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.I18NKeys;

import java.io.IOException;

public class BadHttpResponseException extends IOException
{
	private final int statusCode;

	public String reason;
	
	/**
	 * The superclass gets no message; getMessage builds the text on each call.
	 */
	public BadHttpResponseException(int statusCode)
	{
		super();
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getMessage()
	{
		// Example: 404 without a reason formats httpError with 404 and the code404 text; codes
		// outside the switch pass null as the second argument.
		return I18NMessages.getMessage(I18NKeys.httpError, new Object[] { statusCode, getHttpError() });
	}

	private II18nMsg getHttpError()
	{
		if (reason != null)
			return new I18NWrapper(reason);
		switch (statusCode)
		{
			case 301:
				return I18NKeys.code301;
			case 302:
				return I18NKeys.code302;
			case 303:
				return I18NKeys.code303;
			case 304:
				return I18NKeys.code304;
			case 305:
				return I18NKeys.code305;
			case 307:
				return I18NKeys.code307;
			case 400:
				return I18NKeys.code400;
			case 401:
				return I18NKeys.code401;
			case 402:
				return I18NKeys.code402;
			case 403:
				return I18NKeys.code403;
			case 404:
				return I18NKeys.code404;
			case 405:
				return I18NKeys.code405;
			case 406:
				return I18NKeys.code406;
			case 407:
				return I18NKeys.code407;
			case 408:
				return I18NKeys.code408;
			case 409:
				return I18NKeys.code409;
			case 410:
				return I18NKeys.code410;
			case 411:
				return I18NKeys.code411;
			case 412:
				return I18NKeys.code412;
			case 413:
				return I18NKeys.code413;
			case 414:
				return I18NKeys.code414;
			case 415:
				return I18NKeys.code415;
			case 416:
				return I18NKeys.code416;
			case 417:
				return I18NKeys.code417;
			case 500:
				return I18NKeys.code500;
			case 501:
				return I18NKeys.code501;
			case 502:
				return I18NKeys.code502;
			case 503:
				return I18NKeys.code503;
			case 504:
				return I18NKeys.code504;
			case 505:
				return I18NKeys.code505;
			default:
				return null;
		}
	}

}
