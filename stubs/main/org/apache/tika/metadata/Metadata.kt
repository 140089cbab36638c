// Stand-in for Apache Tika's document metadata (only passed on).
package org.apache.tika.metadata

interface Metadata
