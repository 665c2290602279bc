/*
 * Loads a file's images through TxmImage.ReadImages and keeps the latest result.
 */
package elverel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TxmImageFactory {
	private List<TxmImage> list;

	public TxmImageFactory() {
		list = new ArrayList<>();
	}

	public List<TxmImage> getData(String fname) throws IOException {
		list = TxmImage.ReadImages(fname);
		return list;
	}

}
