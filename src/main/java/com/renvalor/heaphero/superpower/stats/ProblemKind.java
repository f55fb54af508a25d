/*
 * Lists the kinds of heap problem that are reported, each printing as its readable description.
 * The nested enum lists the container defects passed when recording bad collections and arrays.
 */
package com.renvalor.heaphero.superpower.stats;

/** Kind of problem such as dupStrings. */
public enum ProblemKind {

  HIGH_SELF_MEM("High self memory"),
  LONG_REF_CHAIN("Long reference chains"),
  DUP_STRINGS("Duplicate strings"),
  DUP_PRIMITIVE_ARRAYS("Duplicate primitive arrays"),
  DUP_OTHER_OBJECTS("Duplicate objects"),
  BOXED_NUMBERS("Boxed numbers"),
  BAD_COLLECTIONS("Problematic collections: small, empty, etc."),
  BAD_OBJ_ARRAYS("Problematic object arrays: empty, 0-length, etc."),
  BAD_PRIMITIVE_ARRAYS("Problematic primitive arrays: empty, 0-length, etc.");

  private final String description;

  private ProblemKind(String description) { this.description = description; }

  /**
   * String concatenation and logging therefore show the description; for example, DUP_STRINGS
   * prints as "Duplicate strings", not as the constant name.
   */
  @Override
  public String toString() { return description; }

  public static enum BadContainer {
    EMPTY, LEN_ZERO, LEN_ONE, SINGLE_ELEM, SMALL, TRAIL_ZEROES, SPARSE;

    @Override
    public String toString() {
      switch(this) {
      case SINGLE_ELEM: return "1-elem";
      case LEN_ZERO: return "0-length";
      case LEN_ONE: return "1-length";
      case TRAIL_ZEROES: return "trail-0s";
      case SPARSE: return "sparse";
      // The remaining constants print as their lowercase names; for example, EMPTY prints as
      // "empty" and SMALL as "small".
      default: return name().toLowerCase();
      }
    }

  }

}
