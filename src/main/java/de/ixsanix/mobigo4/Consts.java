/*
 * Shared constants for the app: request codes for activities that return a result, key names for
 * intent extras, and marker and placeholder texts.
 */
package de.ixsanix.mobigo4;

class Consts
{
// IDs for intents
  static final int INTENT_REQ_ARTSUCH = 17101;
  static final int INTENT_REQ_BSTRECVERW = 17102;
// names for intent parameters to return and get
  static final String INTENT_VARNAME_INTNAME = "intName";
  static final String INTENT_VARNAME_INTEXT = "intExt";
  static final String INTENT_VARNAME_ARTNR = "artNr";
  static final String INTENT_VARNAME_BSTID = "bstId";
  static final String INTENT_VARNAME_ARTEXT = "arText";
  static final String INTENT_VARNAME_NEWINAME = "newiName";
  static final String INTENT_VARNAME_NEWIEXT = "newiExt";
  static final String INTENT_VARNAME_LAGERORT = "Lagerort";
  static final String INTENT_VARNAME_ARTPRIO = "ArtPrio";
// Texts and other Strings
  static final String ARTNR_NEWREC = "*new*";
  static final String ARTNR_UNDEFD = "*n-a*";
  static final String ARGAT_UNDEF_TEXT ="[Neue Sorte]";
  static final String ARQTX_UNDEF_TEXT ="[Bestandsnote]";
}
