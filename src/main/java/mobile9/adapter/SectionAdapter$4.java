package mobile9.adapter;

import mobile9.common.Premium;

/**
 * Prefetches after the browsing-limit check only when the result is unlimited. Otherwise no
 * further page is requested.
 */
class SectionAdapter$4 implements Premium.Callback {
	final SectionAdapter adapter;
	
	SectionAdapter$4(SectionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onResult(boolean enabled, boolean unlimited) {
		if (unlimited && adapter.listener != null) {
			adapter.listener.onPrefetch();
		}
	}
		
}
