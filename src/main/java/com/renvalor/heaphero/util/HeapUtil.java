/*
 * Static helpers for heap analysis: an approximate object size measured by Java serialization,
 * removal of analysis objects from a session, node size totals, and a sanity check on analysis
 * results. main prints the serialized sizes of two sample objects.
 */
package com.renvalor.heaphero.util;

import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.entity.ObjectUnit2;
import com.renvalor.util.ExceptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class HeapUtil {


		private static Instrumentation instrumentation;

		/**
		 * Measures the byte length of Java serialization output, not in-memory footprint, so it
		 * includes the stream header and class descriptors. It returns -1 on any failure, such as
		 * a NotSerializableException when o or an object it references is not Serializable. A null
		 * o writes only a null marker and gives a small positive size.
		 */
		public static long getObjectSize(Object o) {

				try {

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(o);
						oos.close();

						return baos.size();

				} catch (Exception e) {
						System.out.println("Failed to compute Object Size: " + o + ", because: " + ExceptionUtil.getDetails(e));
				}
				return -1L;
		}

		/**
		 * Only these two attributes are removed, so the session stops referencing the orchestrator
		 * and the result while other attributes stay.
		 */
		public static void thinSession(HttpSession session) {
				session.removeAttribute("hdAnalysisOrchestrator");
				session.removeAttribute("hdAnalysisResult");
		}

		/**
		 * returns retained size of the entire node
		 * order: RetainedEntitySize, EntitySize
		 * @param node
		 * @return
		 */
		public static long totalSize(Node<MemoryUnit> node) {
				// A null node gives 0, and a node without an entity gives only its retained size.
				// Example: retained 1000 plus entity size 40 gives 1040.
				long total = 0;
				if( node != null ) {
						total += node.getRetainedSize();
				}

				if( node != null && node.getEntity() != null ) {
						total += node.getEntity().getSize();
				}

				return total;
		}

		public static boolean isResultCorrect(List<HDAnalysisResult> results) {
				// A null or empty list fails outright; otherwise one usable result is enough to
				// pass.
				if( results == null || results.size() == 0 )
						return Boolean.FALSE;

				for( HDAnalysisResult analysisResult: results ) {
						if( isResultCorrect(analysisResult) )
								return Boolean.TRUE;
				}

				return Boolean.FALSE;
		}

		public static boolean isResultCorrect(HDAnalysisResult result) {
				if( result == null )
						return Boolean.FALSE;

				// A result counts as correct only if it has at least one top shallow object.
				if( result.getTopShallowObjects() == null || result.getTopShallowObjects().size() == 0 )
						return Boolean.FALSE;

				return Boolean.TRUE;
		}

		/**
		 * Builds an ObjectUnit with two field references and an empty ObjectUnit2 and prints their
		 * serialized sizes; either prints -1 if it cannot be serialized.
		 */
		public static void main(String[] args) {

				Field field1 = new Field("field1", "f8a2be72", Boolean.FALSE);
				Field field2 = new Field("field2", "f8a2be75", Boolean.FALSE);

				List<Field> fields = new ArrayList<>();
				fields.add(field1);
				fields.add(field2);

				Field[] fieldsArray = new Field[] {field1, field2};

				ObjectUnit ou = new ObjectUnit();
				ou.setAddress("f8a2be70");
				ou.setClassName(200);
				ou.setSize(44);
				ou.setTrimmedFieldCount(23);
				ou.setReferences(fields);

				System.out.println("Object Unit1 Size: " + getObjectSize(ou));


				ObjectUnit2 ou2 = new ObjectUnit2();


				System.out.println("Object Unit2 Size: " + getObjectSize(ou2));
		}


}
