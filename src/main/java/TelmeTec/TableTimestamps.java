package TelmeTec;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The times INFORMATION_SCHEMA.TABLES reports for the data source's tables: the data source gives
 * none, so the creation time is when the session started.
 */
public class TableTimestamps {

	private final String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

	public String getCreateTime() {
		return createTime;
	}
}
