/*
 * Gives the whole template list, changes one template's strength by index, and has a separate call
 * that applies template updates.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.List;

import me.torrenor.mobilecg.model.TemplateData;

/**
 * The face beauty templates and their strengths.
 */
public interface ITemplateData {
    List<TemplateData> getAllTemplateData();

    void setTemplateStength(int index, int strength);

    void updateTemplate();
}
