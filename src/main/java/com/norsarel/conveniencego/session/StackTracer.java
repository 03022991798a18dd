/*
 * Captures frames from the current thread's stack and packages them as StackFrame values, which
 * FileHelper uses to name a method in its log lines. getCaller reads a fixed depth through
 * getCallerFrame, and describe renders a frame as a single string. A sleep helper that ignores
 * interruption also lives here.
 */
package com.norsarel.conveniencego.session;

public final class StackTracer
{

	private StackFrame createFrame(String cn, String mn, int ln, String fn)
	{
		StackFrame caller = new StackFrame();

		caller.setClassName(cn);
		caller.setMethodName(mn);
		caller.setLineNumber(ln);
		caller.setFileName(fn);

		return caller;
	}

	public synchronized StackFrame getCaller()
	{
		// Index 4 counts from the innermost element returned by getStackTrace, so the chosen frame
		// sits a fixed number of calls above getCallerFrame. Adding or removing a wrapper call
		// between the logging site and getCaller changes which method is reported.
		return this.getCallerFrame(4);
	}

	protected StackFrame getCallerFrame(int callerDepth)
	{
		int callerNumber = callerDepth;

		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		if (null != frames)
		{
			// A stack no deeper than callerNumber gives a placeholder frame with line -1 instead
			// of an index error.
			if (frames.length > callerNumber)
			{
				return createFrame(frames[callerNumber].getClassName(), frames[callerNumber].getMethodName(),
						frames[callerNumber].getLineNumber(), frames[callerNumber].getFileName());
			}
		}
		return createFrame("Unknown classname", "Unknown methodname", -1, "Unknown filename");
	}

	/**
	 * Given a whole number in seconds, the current thread will attempt to sleep for that length of time.
	 * If an interrupted exception occurs it is hidden.
	 * 
	 * @param seconds the whole number seconds to sleep for
	 */
	public void sleep( int seconds )
	{
	    // Catching InterruptedException clears the thread's interrupt status and returns early, so
	    // callers cannot tell a cut-short sleep from a full one.
	    try
        {
	        Thread.sleep(seconds * 1000);
        }
        catch (InterruptedException e)
        {
            //catch and hide
        }
	}

	/**
	 * An inner, non-static class, so each StackFrame is created through a StackTracer instance.
	 * The setters return this so calls can be chained.
	 */
	public class StackFrame
	{
		private String className;
		private String methodName;
		private int lineNumber;
		private String fileName;

		public String getClassName()
		{
			return this.className;
		}

		public String getFileName()
		{
			return this.fileName;
		}

		public int getLineNumber()
		{
			return this.lineNumber;
		}

		public String getMethodName()
		{
			return this.methodName;
		}

		public String describe()
		{
			String classname = this.getClassName();
			String methodname = this.getMethodName();
			String filename = this.getFileName();
			int linenumber = this.getLineNumber();

			StringBuffer sb = new StringBuffer();
			sb.append(filename).append(":").append(classname).append(":").append(methodname).append("():#").append(
					linenumber);

			return sb.toString();
		}

		public StackFrame setClassName(String className)
		{
			this.className = className;
			return this;
		}

		public StackFrame setFileName(String fileName)
		{
			this.fileName = fileName;
			return this;
		}

		public StackFrame setLineNumber(int lineNumber)
		{
			this.lineNumber = lineNumber;
			return this;
		}

		public StackFrame setMethodName(String methodName)
		{
			this.methodName = methodName;
			return this;
		}
	}
}
