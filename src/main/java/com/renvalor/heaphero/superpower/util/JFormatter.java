/*
 * Defines the text hooks used when rendering output: the line separator, how class names, field
 * names, string literals and object strings are marked up, how byte counts are shown, and an arrow
 * marker. Because of this, one generator can emit differently decorated text. NoFormat is the
 * plain-text version: it returns names unchanged, uses "\n" and an empty arrow, and passes byte
 * counts to a MemNumFormatter. noFormat hands out one shared NoFormat instance.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Interface to factor out text formatting customizations
 */
public interface JFormatter
{
    String lineSep();

    String clsName(String name);

    String fieldName(String name);

    String strLit(String str);

    String objectAsString(String s);

    String k(long num); // Formatted number, counts K

    String kPlain(long num); // Formatted number, counts K, without percentage

    /**
     * Groups thousands with the default locale's separator, so 1234567 becomes "1,234,567" in an
     * English locale.
     */
    default String numInst(final long num)
    {
        return String.format("%,d", num);
    }

    String seArrow();

    static JFormatter noFormat()
    {
        return NoFormat.singleton;
    }

    public static class NoFormat implements JFormatter
    {
        static NoFormat singleton = new NoFormat();
        /**
         * The total of 1,000 bytes is the base for the percentage that k appends, so k(500) gives
         * "500b (50.0%)".
         */
        private MemNumFormatter mf = new MemNumFormatter(1_000L, "<");

        @Override
        public String lineSep()
        {
            return "\n";
        }

        @Override
        public String clsName(final String s)
        {
            return s;
        }

        @Override
        public String fieldName(final String s)
        {
            return s;
        }

        @Override
        public String strLit(final String s)
        {
            return s;
        }

        @Override
        public String objectAsString(final String s)
        {
            return s;
        }

        @Override
        public String k(final long num)
        {
            return mf.k(num);
        }

        @Override
        public String kPlain(final long num)
        {
            return mf.kPlain(num);
        }

        @Override
        public String seArrow()
        {
            return "";
        }

    }

}
