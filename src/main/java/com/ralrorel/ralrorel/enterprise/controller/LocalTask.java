/*
 * A plain holder of task metadata that implements AOSTask without running any work of its own.
 * Callers fill in the data object, kind, key, path, sender, tag, box name and task listener
 * through setters, and read them back unchanged through the matching getters. The status queries
 * always return fixed values: state, error, destination and linked task return null, and progress
 * returns 0. cancel, abort and abortAndRestart do nothing.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import com.lanlenex.enterprise.AOSError;
import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSObject;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.AOSTaskListener;
import com.lanlenex.enterprise.DownloadTaskStatus;

public class LocalTask implements AOSTask
{
	/**
	 * Opaque per-task object. It is stored and returned as given, and this class never reads it.
	 */
	private Object tag;
	private  AOSObject data = null;
	private String kind = null;
	private String key = null;
	/**
	 * Set only through setPath. It is kept apart from getDestination, which always returns null.
	 */
	private String path = null;
	/**
	 * Listeners that check getSender() != null will skip this task until a sender is set.
	 */
	private AOSListener sender = null;
		
	private String boxName = null;
	
	/**
	 * Kept for callers to read back. This class never calls it itself.
	 */
	private AOSTaskListener taskListener =null;
	
	
	@Override
	public DownloadTaskStatus state()
	{		
		return null;
	}

	@Override
	public long progress()
	{
	
		return 0;
	}

	@Override
	public AOSError error()
	{
		
		return null;
	}

	@Override
	public void cancel()
	{
		
		
	}

	@Override
	public AOSObject dataObject()
	{
		return data;
	}

	public void setDataObject(AOSObject _data)
	{
		data = _data;
	}
	
	@Override
	public String kind()
	{
		return kind;
	}

	public void setKind(String _kind)
	{
		kind = _kind;
	}

	@Override
	public String getKey()
	{
	
		return key;
	}

	@Override
	public void setKey(String _key)
	{
		key = _key;
		
	}
	
	public void setTaskListener(AOSTaskListener taskListener)
	{
		this.taskListener = taskListener;

	}
	
	
	public AOSTaskListener getTaskListener()
	{
		return taskListener;
	}
	
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
	
	@Override
	public String getDestination()
	{
		return null;
	}

	@Override
	public void setSender(AOSListener _sender)
	{
		sender = _sender;
	}

	@Override
	public void abort()
	{
	}

	@Override
	public void abortAndRestart()
	{
		
	}

	@Override
	public AOSTask getLinkedTask()
	{
		return null;
	}

	@Override
	public AOSListener getSender()
	{
		return sender;
	}

	@Override
	public Object getTag()
	{
		return tag;
	}

	@Override
	public void setTag(Object _tag)
	{
		tag = _tag;
	}

	@Override
	public void setBoxName(String boxname)
	{
		boxName = boxname;
	}
	
	@Override
	public String getBoxName()
	{
		return boxName;
	}

}
