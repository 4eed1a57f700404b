package com.esri.arcgis.bds;

/**
 * The upsert modes used to control the upsert behavior.
 */
public enum UpsertMode {
    /**
     * Modes that control whether an upsert may update existing records, append new ones, or do
     * both.
     */
    UpdateOrAppend, UpdateOnly, AppendOnly
}
