package org.torvitro.bot2.core;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Defines a class from a file path passed in as the class name. The class name used is taken from
 * the file name, not from any package path.
 */
public class AbsolutePathClassLoader extends ClassLoader {

	/**
	 * Static, so this cache keyed by path is shared by every instance of this loader. A path is
	 * read and defined only on its first request.
	 */
	private static HashMap classMap = new HashMap();

	public AbsolutePathClassLoader(ClassLoader parent) {
		super(parent);
	}

	public AbsolutePathClassLoader() {
		super();
	}

	public Class findClass(String name) throws ClassNotFoundException {
		try {
			Class c = (Class) classMap.get(name);

			if (c == null) {
				File f = new File(name);
				FileInputStream fis = new FileInputStream(f);
				byte[] b = new byte[fis.available()];

				if (fis.read(b) == -1)
					throw new Exception();
				fis.close();

				// CALCULATE CLASSNAME FROM ABSOLUTE PATH
		        // chop parent path and file extension
		        StringBuffer sb = new StringBuffer();
		        char[] ch = name.toCharArray();
		        // Walks back from the end and keeps what lies before the last dot, stopping at
		        // '/', '\' or ':'. For example, "C:\bots\Echo.class" gives "Echo".
		        boolean classPassed = false;
                // look at all the chars, working backward
		        for (int i = ch.length-1; i >= 0 ; i--){
					// if we have reached a path identifier char, exit loop
		        	if (ch[i] == '/' || ch[i] == '\\' || ch[i] == ':'){
                        break;
					}
					// if we are past class delim, concat
					if (classPassed){
						sb.insert(0, ch[i]);
					}
					// if we have reached a class delim, flag to start concating
					if (ch[i] == '.'){
						classPassed = true;
					}

		        }

				c = defineClass(sb.toString(), b, 0, b.length);
				resolveClass(c);
				classMap.put(name, c);
			}
			return c;
		} catch (Exception e) {
			// Every failure, from a missing file to a rejected class, surfaces as a
			// ClassNotFoundException with no cause attached.
			throw new ClassNotFoundException();
		}
	}

}
