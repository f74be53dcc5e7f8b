/*
 * Holds one table of UI strings per language, all in the same index order. The static initializer
 * picks a table from the microedition.locale system property, setLocale switches tables by
 * language prefix, and getString looks up an index in the table currently chosen.
 */
package de.brironor.state.concrete;

public final class LocalizedStrings
{
	/**
	 * Each table has six entries. Index 5 is the instructions label that IntroState draws, so
	 * every table must keep the same order, and a new string needs the same index in all of them.
	 */
	private static String[] germanStrings =
	{
		"OK",
		"Abbrechen",
		"Senden",
		"MMS Empf" + '\u00e4' + "nger",
		"MMS Nachricht",
		"Anleitung"
	};

	private static String[] englishStrings =
	{
		"OK",
		"Cancel",
		"Send",
		"MMS Recipient",
		"MMS Message",
		"Instructions"
	};

	private static String[] frenchStrings =
	{
		"OK",
		"Annuler",
		"Envoyer",
		"Destinataire de MMS",
		"MMS message",
		"Instructions"
	};

	private static String[] spanishStrings =
	{
		"OK",
		"Cancele",
		"Env" + '\u00ed' + "e",
		"Recipiente de MMS",
		"MMS mensaje",
		"Instrucciones"
	};

	private static String[] italianStrings =
	{
		"OK",
		"Annullamento",
		"Trasmetta",
		"Destinatario di MMS",
		"MMS messaggio",
		"Istruzioni"
	};

	private static String[] czechStrings =
	{
		"OK",
		"Anulovat",
		"Poslat",
		"Adres" + '\u00e1' + "t MMS",
		"MMS poselstvi",
		"N" + '\u00e1' + "vod"
	};

	private static String[] polishStrings =
	{
		"OK",
		"Anulowa" + '\u0107',
		"Wysy" + '\u0142' + "a" + '\u0107',
		"Odbiorca MMS",
		"MMS wiadomo" + '\u015b' + '\u0107',
		"Instrukcja"
	};

	private static String[] portugueseStrings =
	{
		"OK",
		"Cancelamento",
		"Emita",
		"Receptor de MMS",
		"MMS mensagem",
		"Instru" + '\u00e7' + '\u00f5' + "es"
	};

	private static String[] currentStrings = englishStrings;

	/**
	 * Runs once, when the class is first used, so getString already reflects the device locale
	 * without an explicit call.
	 */
	static
	{
		loadSystemLocale();
	}

	/**
	 * The match is a case-insensitive prefix, so "de", "DE" and "de-AT" all choose German. Czech
	 * accepts both "cs" and "cz". Null or any unmatched prefix falls back to English.
	 */
	public static final void setLocale(final String locale)
	{
		if (locale == null)
		{
			currentStrings = englishStrings;
		}
		else
		if (locale.toLowerCase().startsWith("de"))
		{
			currentStrings = germanStrings;
		}
		else
		if (locale.toLowerCase().startsWith("en"))
		{
			currentStrings = englishStrings;
		}
		else
		if (locale.toLowerCase().startsWith("fr"))
		{
			currentStrings = frenchStrings;
		}
		else
		if (locale.toLowerCase().startsWith("es"))
		{
			currentStrings = spanishStrings;
		}
		else
		if (locale.toLowerCase().startsWith("pt"))
		{
			currentStrings = portugueseStrings;
		}
		else
		if (locale.toLowerCase().startsWith("it"))
		{
			currentStrings = italianStrings;
		}
		else
		if (locale.toLowerCase().startsWith("cs")
			|| locale.toLowerCase().startsWith("cz"))
		{
			currentStrings = czechStrings;
		}
		else
		if (locale.toLowerCase().startsWith("pl"))
		{
			currentStrings = polishStrings;
		}
		else
		{
			currentStrings = englishStrings;
		}
	}

	public static final void loadSystemLocale()
	{
		// getProperty returns null when the device does not define the property, and setLocale
		// then picks English.
		setLocale(System.getProperty("microedition.locale"));
	}

	/**
	 * There is no range check: an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String getString(final int keyIndex)
	{
		return currentStrings[keyIndex];
	}
}
