package unnamed;

/**
 * The AppException class represents an error with a code and a message.
 */
public  class AppException {

	private int code;          
	private String message; 
	private Throwable cause;  
	
	public AppException(int code) { 
		// e.g. code 5 gives the message "[5] Type=5".
		this(code, "Type=" + code);
	}
	
	public AppException(int code, String msg) { 
		this.code = code;
		this.message="["+code+"] "+ msg;
	}

	public AppException(Throwable cause) {
		// Wrapped local errors always get code -1 and carry no code prefix in the message.
		this.code = -1;
		this.message = "Local exception";
		this.cause = cause;	
	}

	public int getCode() {
		return code;
	}
	
	public Throwable getCause() {
		return cause;
	}
	
	public String toString() {
		return message;
	}
}
