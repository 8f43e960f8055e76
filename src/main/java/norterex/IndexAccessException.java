package norterex;

public class IndexAccessException extends GitException {

	public IndexAccessException(String message) {
		super(message);
	}

	public IndexAccessException(Throwable cause) {
		super(cause);
	}
}
