/*
 * Records an HTTP response's status code and, only for status 200, its body as text, gunzipping it
 * first when the headers say gzip; callers read the getters after the client runs it, and the
 * response passes back unchanged.
 */
package jp.calvotor.rd1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

//レスポンスを処理するクラス
class OrgResponseHandler implements ResponseHandler<HttpResponse> {
	private Integer statusCode = null;
	private String body = null;
	@Override
	public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// ステータスコードを控える
		this.statusCode = response.getStatusLine().getStatusCode();
		// For any other status, a fresh handler leaves the body null.
		if (this.statusCode == HttpStatus.SC_OK) {
			boolean gzip = false;
			// 圧縮されているかどうかチェック
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				String key = header.getName();
				String value = header.getValue();
				// The name matches in any case, as HTTP header names do; the value must match
				// exactly, so "GZIP" is read as plain text.
				if (key.equalsIgnoreCase("Content-Encoding") && value.equals("gzip")) {
					gzip = true;
				}
			}
			if (gzip) {
				// レスポンスボディを解凍する
				ByteArrayInputStream is = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));	// InputStream取得
				GZIPInputStream gis = new GZIPInputStream(is); // 解凍
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				try {
					while(true) {
						// Copies one byte at a time until read returns -1 at end of stream.
						int i = gis.read();
						if (i < 0) break;
						bao.write(i);
					}
				} finally {
					gis.close();
				}
				// Decodes with the platform default charset, unlike the UTF-8 used for
				// uncompressed bodies.
				this.body = bao.toString();
			} else {
				// レスポンスボディをテキストとして控える
				this.body = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		
		return response;
	}
	public Integer getStatusCode() { return this.statusCode;}
	public String getBody() { return this.body;}
}
