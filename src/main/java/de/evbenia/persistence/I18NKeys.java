/*
 * Enum of the localization keys for the persistence package, exposed through the II18nMsg getKey
 * contract. The constants cover the progress texts for waiting on and uploading to a server, a
 * general HTTP error message, and one status text for each HTTP code listed below. Each constant
 * carries its bundle key as a string, and getKey hands that string back to the logging layer
 * unchanged.
 */
package de.evbenia.persistence;

import de.evbenia.core.logging.II18nMsg;

/**
 *
 * Localization keys used on Persistence package.
 *
 */
public enum I18NKeys implements II18nMsg
{

    /* ############################################# */
    /*     AuthorizingHttpClient messages */
    /* ############################################# */
    
	waitingForServer("AuthorizingHttpClient.waitingForServer.Task"),
	
	uploadingToServer("AuthorizingHttpClient.uploadingToServer.Task"),
	
	httpError("BadHttpResponseException.httpError.Msg"),
	
    /**
     * Each codeNNN key embeds its status number, so a status maps to text only if a constant
     * exists for it here.
     */
    code301("BadHttpResponseException.301.Text"),
    
    code302("BadHttpResponseException.302.Text"),
    
    code303("BadHttpResponseException.303.Text"),
    
    code304("BadHttpResponseException.304.Text"),
    
    code305("BadHttpResponseException.305.Text"),
    
    code307("BadHttpResponseException.307.Text"),
    
    code400("BadHttpResponseException.400.Text"),
    
    code401("BadHttpResponseException.401.Text"),
    
    code402("BadHttpResponseException.402.Text"),
    
    code403("BadHttpResponseException.403.Text"),
    
    code404("BadHttpResponseException.404.Text"),
    
    code405("BadHttpResponseException.405.Text"),
    
    code406("BadHttpResponseException.406.Text"),
    
    code407("BadHttpResponseException.407.Text"),
    
    code408("BadHttpResponseException.408.Text"),
   
    code409("BadHttpResponseException.409.Text"),
    
    code410("BadHttpResponseException.410.Text"),
    
    code411("BadHttpResponseException.411.Text"),
    
    code412("BadHttpResponseException.412.Text"),
    
    code413("BadHttpResponseException.413.Text"),
   
    code414("BadHttpResponseException.414.Text"),
    
    code415("BadHttpResponseException.415.Text"),
    
    code416("BadHttpResponseException.416.Text"),
    
    code417("BadHttpResponseException.417.Text"),
    
    code500("BadHttpResponseException.500.Text"),
    
    code501("BadHttpResponseException.501.Text"),
    
    code502("BadHttpResponseException.502.Text"),
    
    code503("BadHttpResponseException.503.Text"),
   
    code504("BadHttpResponseException.504.Text"),
    
    code505("BadHttpResponseException.505.Text");

	
	/**
	 * Holds the bundle key, not the constant identifier; Enum.name() still returns the identifier,
	 * so the field and that method give different strings.
	 */
	final public String name;
	
	I18NKeys(String name) {
		this.name = name;
	}

	/**
	 * Returns the key given to the constructor, e.g. "BadHttpResponseException.404.Text" for
	 * code404.
	 */
	@Override
	public String getKey() {
		return name;
	}

}
