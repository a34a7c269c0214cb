package v;

import java.nio.charset.Charset;

/** Shared constants of the library. */
public final class VContext {
	/** The one UTF-8 instance; StrUtil.buf compares charsets against it by identity. */
	public static final Charset UTF_8 = Charset.forName("UTF-8");
}
