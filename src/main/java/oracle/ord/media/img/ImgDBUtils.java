package oracle.ord.media.img;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import oracle.jdbc.OracleDriver;

/**
 * What the image engine asks of the database session it runs in.
 */
class ImgDBUtils {
  /**
   * The locale of the session's NLS language and territory (AMERICAN and
   * AMERICA, GERMAN and GERMANY, ...), matched on the English names of the
   * JDK's locales.
   */
  static Locale GetLocaleFromNLS() throws SQLException {
    String language = "AMERICAN";
    String territory = "AMERICA";
    Connection conn = new OracleDriver().defaultConnection();
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT parameter, value FROM nls_session_parameters"
             + " WHERE parameter IN ('NLS_LANGUAGE', 'NLS_TERRITORY')")) {
      while (rs.next()) {
        if ("NLS_LANGUAGE".equals(rs.getString(1))) {
          language = rs.getString(2);
        } else {
          territory = rs.getString(2);
        }
      }
    }
    // the language's last word: BRAZILIAN PORTUGUESE is Portuguese
    language = language.substring(language.lastIndexOf(' ') + 1);
    String lang = language.equalsIgnoreCase("AMERICAN") ? "en" : "";
    String country = territory.equalsIgnoreCase("AMERICA") ? "US" : "";
    for (Locale l : Locale.getAvailableLocales()) {
      if (lang.isEmpty() && l.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language)) {
        lang = l.getLanguage();
      }
      if (country.isEmpty() && l.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(territory)) {
        country = l.getCountry();
      }
    }
    return new Locale(lang, country);
  }
}
