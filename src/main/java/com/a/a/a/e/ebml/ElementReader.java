/*
 * Defines a pull parser that reads one element event per read call and delivers it to the
 * ElementSink passed to setOutput. reset returns it to the start of an element header, so parsing
 * can restart at a new input position.
 */
package com.a.a.a.e.ebml;

import com.video.player.core.ParserException;
import com.video.player.core.extractor.ExtractorInput;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;

import java.io.EOFException;

interface ElementReader {
    void reset();

    boolean read(ExtractorInput input) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, ParserException, EOFException, InterruptedException;

    void setOutput(ElementSink elementSink);
}
