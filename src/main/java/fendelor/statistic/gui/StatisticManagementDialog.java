package fendelor.statistic.gui;

/** Type of an unused field in GuiLayer; the overlay's buttons and StatisticProperty do the work. */
public class StatisticManagementDialog {
}
