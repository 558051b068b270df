/*
 * Receives parsed EBML events. getElementType is asked about each element ID, and its answer picks
 * the callback that fires: in EbmlReader 0 skips, 1 is a master, 2 an integer, 3 a string, 4
 * binary and 5 a float, and any other value raises an error. startMaster and endMaster bracket the
 * children of a master.
 */
package com.a.a.a.e.ebml;

import com.video.player.core.ParserException;
import com.video.player.core.extractor.ExtractorInput;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;

import java.io.EOFException;

interface ElementSink {
    /**
     * EbmlReader reads the next header from wherever the input position is left, so this call
     * should consume or skip exactly contentSize bytes.
     */
    void binaryElement(int id, int contentSize, ExtractorInput input) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, ParserException, EOFException, InterruptedException;

    void endMaster(int id) throws ParserException;

    void floatElement(int id, double value);

    int getElementType(int id);

    void integerElement(int id, long value) throws ParserException;

    void startMaster(int id, long contentPosition, long contentSize) throws ParserException;

    void stringElement(int id, String value) throws ParserException;
}
