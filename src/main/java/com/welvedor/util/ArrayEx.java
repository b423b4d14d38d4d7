package com.welvedor.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * Helper class for Vector to Array conversion.
  *
  *   ArrayEx.newInstance(Class, vElements):
  *       returns an array of Java Objects in parameted type.
  *
  *   ArrayEx.newInstance(int, vElements):
  *       returns an array of primitive type.
  *
  *   ArrayEx.newInstance(Class, arrayString, delimiter):
  *       converts a String into an Array of parameted type, using the specified delimiters.
  *  Programmers can add some cases, depending on the application.
  *
  */
public class ArrayEx {

   /**
    * These codes pick the element type in newInstance(int, Vector); any other value falls back to
    * int.
    */
   static public final int TYPE_boolean = 0;
   static public final int TYPE_byte 	= 1;
   static public final int TYPE_char 	= 2;
   static public final int TYPE_double 	= 3;
   static public final int TYPE_float 	= 4;
   static public final int TYPE_int 	= 5;
   static public final int TYPE_long 	= 6;
   static public final int TYPE_short 	= 7;



   /**
     * Converts a Vector, of some Objects, into an Array of corresponding
     * elements by using Java reflection.
     * @param   componentType   Class of component in the array.
     * @param   vElements   the vector of objects.
     * @return the array object, each component is an object.
     */
	static public Object newInstance(Class componentType,Vector vElements) {
          Object theArray  	= null;
	  int count 		= 0;
          int i 		= 0;

  	  // A null vector yields null, while an empty vector yields a zero-length array.
  	  if(vElements != null)
  	  {   Enumeration enumeration = vElements.elements();
              count = vElements.size();

	      theArray = Array.newInstance(componentType, count);
	      while ( enumeration.hasMoreElements() ) {
                  // Array.set throws IllegalArgumentException when an element cannot be stored in
                  // the component type.
                  Array.set(theArray, i++, enumeration.nextElement());
	      }
  	   }

	   return theArray;
	}


   /**
     * Shortly, creates a Java Object array in a type specified by the given prim number.
     * @param   Type   primitive type
     * @param   vElements   the vector from which the array is created.
     * @return  a Java Object array.
     */
	static public Object newInstance(int Type, Vector vElements) {
          Object theArray  	= null;
	  int count 		= 0;
          int i 		= 0;

  	  if(vElements != null)
  	  {   Enumeration enumeration = vElements.elements();
              count = vElements.size();

              switch(Type)
              {
                 case TYPE_boolean: theArray = new boolean[count]; break;
                 case TYPE_byte:    theArray = new byte   [count]; break;
                 case TYPE_char:    theArray = new char   [count]; break;
                 case TYPE_double:  theArray = new double [count]; break;
                 case TYPE_float:   theArray = new float  [count]; break;
                 case TYPE_int:     theArray = new int    [count]; break;
                 case TYPE_long:    theArray = new long   [count]; break;
                 case TYPE_short:   theArray = new short  [count]; break;
                 default:   theArray = new int    [count];
              }

	      while ( enumeration.hasMoreElements() ) {
                  // Primitive slots are filled by unwrapping, so each element must be a wrapper
                  // that converts to the chosen type, e.g. Integer for int[].
                  Array.set(theArray, i++, enumeration.nextElement());
	      }
  	   }

	   return theArray;
	}


   /**
     * Creates a Java Object array of a specified type from a input string, using
     * some specified delimiters.
     * @param   componentType   the array type
     * @param   arrayString   the input string
     * @param   delimiters   the delimiters in the string.
     * @return  a Java Object array.
     */
	static public Object newInstance(Class componentType,String arrayString, String delimiters) {
          String elements 		= "";
          String delim          = "";
          Class[] parameters 	= new Class[1];
          Object theArray 		= null;
		  int count 			= 0;
          int i 				= 0;
          Constructor theConstructor = null;
          StringTokenizer strToken = null;

          // The component type needs a public constructor taking a String; without one the method
          // returns null before looking at the input.
          try
          { parameters[0] = Class.forName("java.lang.String");
            theConstructor = componentType.getConstructor(parameters);
          }   catch(Exception e){  return null;  }


          // A null or empty input string returns null, not an empty array. Null or empty
          // delimiters fall back to StringTokenizer's whitespace set.
          if(arrayString != null) elements = arrayString;
          if(delimiters != null)  delim = delimiters;

		  // String is not empty
		  if( !elements.equals("") )
          {   if( !delim.equals("") )
                  strToken =  new StringTokenizer( elements, delim);
              else
                  strToken =  new StringTokenizer( elements);

              // StringTokenizer skips empty tokens, so "1,,2" with "," and Integer gives a
              // two-element array sized exactly by this count.
              count = strToken.countTokens();
		      theArray = Array.newInstance(componentType, count);

		      while ( strToken.hasMoreTokens() ) 
		      { 
		    	  String token = strToken.nextToken();
			      
                  Object[] param = new Object[1];
                  param[0] = token;
                  Object ob = null;
                  // One token the constructor rejects, e.g. "x" for Integer, discards the whole
                  // result and returns null.
                  try
                  {	ob = theConstructor.newInstance(param);
                  }	catch(Exception e){  return null;  }
                  Array.set(theArray, i++, ob);
		      }
		  }

		  return theArray;
  }

}
