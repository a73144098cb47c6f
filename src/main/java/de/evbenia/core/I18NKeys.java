package de.evbenia.core;

import de.evbenia.core.logging.II18nMsg;

/**
 *
 * Localization keys used on Core package.
 *
 */
public enum I18NKeys implements II18nMsg
{

	/** progress of a transfer: task message, transferred kB and percent, postfix */
	stepText("Task.stepText.Msg");

	
	final public String name;
	
	I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

}
