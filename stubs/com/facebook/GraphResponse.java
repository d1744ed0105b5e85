// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request (its object goes to
// the callback on its own).
package com.facebook;

public class GraphResponse {
}
