// Stand-in for AndroidVideoCache's HttpProxyCacheServer (not served by the registries): no caching proxy runs.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
  /**
   * The context is ignored here, whereas the library's constructor uses it to choose a cache
   * directory and starts a local server thread.
   */
  public HttpProxyCacheServer(Context context) {
  }
}
