/*
 * Writes JSON to a private app file through a stack of jsonWriterHelper sections chained by
 * _parent, with _currentHelper on top. Callers open the file with startFileWithPath and then pair
 * each startSectionisDictionary with an endSection, adding values in between. Those values go to
 * the top section. endFile closes sections down to the root helper made by the constructor and
 * then closes the stream.
 */
package com.alreria.partyline;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsonWriter
{
	FileOutputStream _ourFile;
	public File _file;
	public String _path;
	public boolean _usePretty;
	Talk ourMain;
	public jsonWriterHelper _currentHelper;

	void startSectionisDictionary(boolean givenIsDictionary)
	{
		jsonWriterHelper thisHelper = new jsonWriterHelper();
		thisHelper._owner = this;
		thisHelper._parent = _currentHelper;
		_currentHelper = thisHelper;
		thisHelper.startSectionisDictionary(givenIsDictionary);
	}

	void endSection()
	{
		_currentHelper.endSection();
		// An endSection with no matching start pops past the root and leaves _currentHelper null,
		// so the next call on the writer fails.
		_currentHelper = _currentHelper._parent;
	}

	void endFile()
	{
		// the helper made by the constructor was never started, so only the sections above it are closed
		while (_currentHelper != null && _currentHelper._parent != null)
		{
			endSection();
		}
		try
		{
			_ourFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		_ourFile = null;
	}

	boolean addArrayObject(Object obj)
	{
		return (_currentHelper.addArrayObject(obj));
	}

	boolean addDictionaryItemWithName(String name, Object item)
	{
		return (_currentHelper.addDictionaryItemWithName(name, item));
	}

	boolean startFileWithPath(String path, boolean usePretty)
	{
		_path = path;
		_usePretty = usePretty;
		File file = new File(_path);
		file.delete();

		try
		{
			// Exceptions are only printed; the null check below is what reports the failure to the
			// caller.
			_ourFile = ourMain.MainContext.openFileOutput(path,
					Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (_ourFile == null)
		{
			Log.e("JsonWriter", "no File for Json output");
			return false;
		}
		else
		{
			return true;
		}
	}

	JsonWriter(Talk inMain)
	{
		ourMain = inMain;
		_currentHelper = new jsonWriterHelper();
		_currentHelper._owner = this;
	}

	void cleanUp()
	{
		if (_path != null)
		{
			_file = ourMain.MainContext.getFileStreamPath(_path);
		}
		_file.delete();
		_path = null;
	}

	void dealloc()
	{
		// endFile sets _ourFile to null, so repeated calls close the file only once.
		if (_ourFile != null)
		{
			endFile();
		}
	}
}
