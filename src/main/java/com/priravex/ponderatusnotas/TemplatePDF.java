package com.priravex.ponderatusnotas;

public class TemplatePDF{
}
