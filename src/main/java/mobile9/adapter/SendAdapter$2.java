package mobile9.adapter;

/**
 * Redraws every row. As a Runnable it can be handed off to run later.
 */
public class SendAdapter$2 implements Runnable {
	final SendAdapter adapter;
	
	public SendAdapter$2(SendAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		adapter.notifyDataSetChanged();
	}	
}
