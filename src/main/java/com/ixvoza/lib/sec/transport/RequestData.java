/*
 * Supplies headers, a body and a content type; a null body means GET.
 */
package com.ixvoza.lib.sec.transport;

import java.util.Map;

public interface RequestData {

  abstract Map getHeaders();


  abstract String getBody();


  abstract String getContentType();
  
}
