/*
 * Carries the outcome of a request as one value: a kind from AOSErrorType plus whichever detail
 * fits it, such as an exception and its message, an HTTP status code or a service error. Each
 * static factory sets the type and only the detail relevant to it, and every other field keeps the
 * constructor defaults.
 */
package com.lanlenex.enterprise;

public class AOSError
{
	private String message;
	private Exception exception;
	private AOSErrorType type;
	private int httpError;
	private AOSServiceError serviceError;

	/**
	 * Defaults mean no error: type NO_ERROR, httpError 0, other fields null; being protected,
	 * other code gets instances through the static factories or subclasses.
	 */
	protected AOSError()
	{
		message = null;
		exception = null;
		type = AOSErrorType.NO_ERROR;
		httpError = 0;
		serviceError = null;
	}

	public void setException(Exception _exception)
	{
		exception = _exception;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setServiceError(AOSServiceError _error)
	{
		serviceError = _error;
	}

	public AOSServiceError getServiceError()
	{
		return serviceError;
	}

	public void setType(AOSErrorType _type)
	{
		type = _type;
	}

	public AOSErrorType getType()
	{
		return type;
	}

	public void setHttpError(int _httpError)
	{
		httpError = _httpError;
	}

	public int getHttpError()
	{
		return httpError;
	}

	public void setMessage(String _message)
	{
		message = _message;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Shared by the connection, parsing and system factories; message copies the exception's text
	 * and stays null when the exception is null.
	 */
	private static AOSError aosSimpleError(Exception _exception)
	{
		AOSError error = new AOSError();

		error.exception = _exception;

		if (_exception != null)
			error.message = _exception.getMessage();

		return error;
	}

	public static AOSError aosConnectionError(Exception _exception)
	{
		AOSError error = aosSimpleError(_exception);
		error.type = AOSErrorType.CONNECTION_ERROR;

		return error;
	}

	/**
	 * Only the HTTP status is recorded, e.g. aosServerError(500) gives type SERVER_ERROR and
	 * httpError 500, with exception and message null.
	 */
	public static AOSError aosServerError(int _code)
	{
		AOSError error = new AOSError();

		error.type = AOSErrorType.SERVER_ERROR;
		error.httpError = _code;

		return error;
	}

	public static AOSError aosServiceError(AOSServiceError _error)
	{
		AOSError error = new AOSError();
		error.type = AOSErrorType.SERVICE_ERROR;
		error.serviceError = _error;

		return error;
	}

	public static AOSError aosParsingError(Exception _exception)
	{
		AOSError error = aosSimpleError(_exception);
		error.type = AOSErrorType.PARSING_ERROR;

		return error;
	}

	public static AOSError aosSystemError(Exception _exception)
	{
		AOSError error = aosSimpleError(_exception);
		error.type = AOSErrorType.SYSTEM_ERROR;

		return error;
	}

	public static AOSError aosForbiddenConnectionError()
	{
		AOSError error = new AOSError();
		error.type = AOSErrorType.FORBIDDEN_CONNECTION_ERROR;

		return error;
	}
	
	public static AOSError aosInterruptedTaskError() {
		AOSError error = new AOSError();
		error.type = AOSErrorType.INTERRUPTED_TASK_ERROR;

		return error;
	}
	
	public static AOSError aosNotReceivedDataTaskError() {
		AOSError error = new AOSError();
		error.type = AOSErrorType.NOTRECEIVEDDATA_TASK_ERROR;

		return error;
	}
}
