// Stand-in for SmartRefreshLayout's RefreshLayout interface: the refresh layout as its listeners see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
