/*
 * Walks a Cursor row by row and builds one T per row through T's public constructor that takes a
 * Cursor. hasNext reports whether the cursor sits on a row. next builds an object from the current
 * row and then advances, and rewind returns to the first row.
 */
package com.ixsatra.app.data.db;

import android.database.Cursor;

import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.utils.CrashReporting;

import java.lang.reflect.Constructor;

public class CursorIterator<T> implements IResultIterator<T>
{

	private Cursor cursor;
	private boolean hasMoreRows;

	private Constructor<T> constructor;

	public CursorIterator(Class<T> tClass, Cursor cursor)
	{
		try
		{
			Class<?>[] cArg = new Class[1];
			cArg[0] = Cursor.class;

			constructor = tClass.getConstructor(cArg);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		this.cursor = cursor;
		rewind();
	}


	@Override
	public void close()
	{
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			finally
			{
				cursor = null;
			}
		}
	}


	@Override
	public int getCount()
	{
		return cursor.getCount();
	}


	@Override
	public boolean hasNext()
	{
		return hasMoreRows;
	}


	@Override
	public T next()
	{
		try
		{
			T object = constructor.newInstance(cursor);
			// The object is built before the cursor moves, so each object reads its own row;
			// moveToNext returns false after the last row, which ends iteration.
			hasMoreRows = cursor.moveToNext();
			return object;
		}
		catch (Exception e)
		{
			CrashReporting.recordException(e);
			// Any failure while building an object ends iteration and yields null.
			hasMoreRows = false;
			return null;
		}
	}


	@Override
	public void remove()
	{
		throw new RuntimeException("remove() is not implemented in this class!");
	}


	@Override
	public void rewind()
	{
		hasMoreRows = cursor.moveToFirst();
	}
}
