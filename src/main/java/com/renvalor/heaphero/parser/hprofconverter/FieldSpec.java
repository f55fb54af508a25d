/*
 * Holds one field's type byte and name, with a toString for debug output.
 */
package com.renvalor.heaphero.parser.hprofconverter;

public class FieldSpec {
	 byte type;
	 String name;
 
	 FieldSpec (byte ftype, String fname) { type = ftype; name = fname; }
	 @Override
	 public String toString() {
		 return "FieldSpec{" + type+", "+name+"}";
	 }
}
